// Stand-in for Anko's doAsync: org.jetbrains.anko is served by no registry. It runs the task on a
// background executor; an exception stays in the returned Future, as Anko keeps it.
package org.jetbrains.anko

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor: ExecutorService = Executors.newCachedThreadPool { task -> Thread(task, "doAsync").apply { isDaemon = true } }

fun <T> T.doAsync(task: () -> Unit): Future<Unit> = executor.submit<Unit> { task() }
