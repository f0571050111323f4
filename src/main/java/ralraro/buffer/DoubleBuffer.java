/*
 * Collects objects from producer threads into one of two counted queues and hands them off in
 * batches. add pushes onto the queue currently being written. drain swaps the roles of the two
 * queues and then empties the one that was being written. Because the swap comes first, producers
 * keep adding to the other queue while the batch is taken.
 */
package ralraro.buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DoubleBuffer implements Iterable {

	private volatile CountedQueue first = null;
	private volatile CountedQueue second = null;

	private volatile CountedQueue reading = null;

	private volatile CountedQueue writing = null;

	private volatile Object swapLock = new Object();

	/**
	 * A lock-free queue paired with a separate counter, so size() costs constant time but can
	 * briefly differ from the items held while a push or takeAll is in progress.
	 */
	public static class CountedQueue implements Iterable {

		private volatile ConcurrentLinkedQueue items = new ConcurrentLinkedQueue();

		private volatile AtomicInteger count = new AtomicInteger(0);

		@Override
		public Iterator iterator() {
			return items.iterator();
		}

		public int size() {
			return count.get();
		}

		/**
		 * The count rises before the item is added, so size may include an item that is not yet
		 * visible to a reader.
		 */
		public boolean push(Object object) {
			count.addAndGet(1);
			return items.add(object);
		}

		public ArrayList takeAll() {
			// The count reset and the taking happen under the queue's own lock. Each item is
			// removed as it is copied, so one a late push adds is taken or stays queued.
			synchronized (this) {
				count.set(0);

				ArrayList buffer = new ArrayList(items.size());
				Object o;
				while ((o = items.poll()) != null) {
					buffer.add(o);
				}
				return buffer;
			}
		}

	}

	public DoubleBuffer() {
		first = new CountedQueue();
		second = new CountedQueue();

		writing = first;
		reading = second;
	}

	/**
	 * Returns the writing queue's count; for example, it returns 3 on the third add since the last
	 * drain.
	 */
	public int add(Object object) {
		writing.push(object);
		return writing.size();
	}

	/**
	 * Synchronized so two drains cannot interleave their swaps. Returns the items of the queue
	 * that was being written as a new list, which is empty when none were added.
	 */
	public synchronized ArrayList drain() {
		swap();
		return reading.takeAll();
	}

	protected void swap() {
		synchronized (swapLock) {

			if (writing == first) {
				writing = second;
				reading = first;
			} else {
				writing = first;
				reading = second;
			}
		}
	}

	/**
	 * Iterates the reading-side queue, not the one add is currently filling.
	 */
	@Override
	public Iterator iterator() {
		return reading.iterator();
	}

}
