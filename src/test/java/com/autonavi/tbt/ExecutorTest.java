/*
 * Tests TaskExecutor, a pool shared until release(), using GatedTask, a Task that counts its runs
 * and can be held at a latch. Each test gets the pool from getInstance, submits tasks, and calls
 * drain to wait until a later task starts. With one thread, that start orders every earlier task
 * before it. The @After release means each test builds its own pool.
 */
package com.autonavi.tbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * The task executor with its end listener. Pools have one thread, so a task submitted last
 * starting ({@link #drain}) means every earlier task has run and been forgotten.
 */
public class ExecutorTest {

	@After
	public void release() {
		// Dropping the shared pool here makes the next test's getInstance build a new one; the
		// third test shows a released pool refuses work.
		TaskExecutor.release();
	}

	@Test
	public void aTaskStillTrackedIsNotSubmittedAgain() throws Exception {
		TaskExecutor ex = TaskExecutor.getInstance(1);
		GatedTask t = new GatedTask(1);
		ex.submit(t);
		// The first run is still blocked at its closed gate, so t is still tracked; runs staying
		// at 1 shows this second submit was skipped.
		ex.submit(t);
		t.gate.countDown();
		drain(ex);
		assertEquals(1, t.runs.get());
	}

	@Test
	public void aTaskThatFinishesAtOnceCanBeSubmittedAgain() throws Exception {
		TaskExecutor ex = TaskExecutor.getInstance(1);
		// An open-gate task can finish almost as soon as it is submitted, so the loop repeats 2000
		// times to meet the case where it ends before the executor has recorded it.
		for (int i = 1; i <= 2000; i++) {
			GatedTask t = new GatedTask(0);
			ex.submit(t);
			drain(ex);
			ex.submit(t);
			drain(ex);
			assertEquals("attempt " + i + ": the task ran before the executor tracked it and stays tracked", 2, t.runs.get());
		}
	}

	@Test
	public void releaseCancelsRunningTasksAndAFreshPoolFollows() throws Exception {
		TaskExecutor ex = TaskExecutor.getInstance(1);
		// While a pool exists, getInstance returns it and ignores the size it is given.
		assertSame("one pool until released", ex, TaskExecutor.getInstance(4));
		GatedTask running = new GatedTask(1);
		ex.submit(running);
		// Waiting for started makes release meet a task that is inside runTask, not one still
		// queued.
		assertTrue(running.started.await(5, TimeUnit.SECONDS));

		TaskExecutor.release();

		assertTrue("release interrupts the running task", running.interrupted.await(5, TimeUnit.SECONDS));
		try {
			ex.submit(new GatedTask(0));
			fail("a released pool takes no task");
		} catch (TaskException expected) {
		}
		TaskExecutor fresh = TaskExecutor.getInstance(1);
		assertNotSame(ex, fresh);
		drain(fresh);
	}

	/** Submits a new task and waits until it starts. */
	private static void drain(TaskExecutor ex) throws Exception {
		GatedTask last = new GatedTask(0);
		ex.submit(last);
		assertTrue("the pool runs tasks", last.started.await(5, TimeUnit.SECONDS));
	}

	/** Counts its runs; each run waits for the gate (closed when made with 1). */
	private static class GatedTask extends Task {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		final CountDownLatch gate;

		GatedTask(int closed) {
			gate = new CountDownLatch(closed);
		}

		@Override
		public void runTask() {
			runs.incrementAndGet();
			started.countDown();
			try {
				// A gate made with 0 returns at once; a gate made with 1 blocks until countDown or
				// interruption, and interruption trips the interrupted latch.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		}
	}
}
