/*
 * Singly linked list in which add first removes an equal entry, so each value appears once and the
 * newest sits at head.
 */
package com.cleversolutions.basement

open class ObserverList<T> {

	var head: Node<T>? = null
		private set

	fun add(o: T) {
			remove(o)
			head = Node(o, head)
	}

	fun remove(o: T) {
			var it = head
			var prev: Node<T>? = null

			while (it != null) {
				if (it.value == o) {
					if (prev == null) {
						head = it.next
					} else {
						prev.next = it.next
					}
					break
				}
				prev = it
				it = it.next
			}
	}

	fun clear() {
		head = null
	}



	class Node<T>(
		val value: T,
		var next: Node<T>?
	)
}
