// Stand-in for a merged class's value type: an empty class.
package e1

class g_2
