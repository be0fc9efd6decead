/*
 * Pairs an executor with a callback runnable.
 */
package owners

import java.util.concurrent.Executor

class OwnerHandle(@JvmField val executor: Executor, @JvmField val callback: Runnable)
