/*
 * Exposes one fixed label string through a single singleton getter.
 */
package app.proxy.node

object AppLabel {
    fun getLabel(): String { return "What@Fuck"}
}
