/* The debuggee of the example and the tests, and the source file of their breakpoints. */
package demo

class Cart(private val prices: List<Int>) {
  fun total(discount: Int): Int {
    val sum = prices.sum()
    val discounted = sum > discount
    val result = if (discounted) sum - discount else sum
    return result
  }
}

fun main() {
  println(Cart(listOf(3, 4, 5)).total(2))
}
