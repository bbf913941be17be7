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
 * The task executor aa with its listener ab. Pools have one thread, so a task submitted last
 * starting ({@link #drain}) means every earlier task has run and been forgotten.
 */
public class ExecutorTest {

	@After
	public void release() {
		aa.a();
	}

	@Test
	public void aTaskStillTrackedIsNotSubmittedAgain() throws Exception {
		aa ex = aa.a(1);
		Task t = new Task(1);
		ex.a(t);
		ex.a(t);
		t.gate.countDown();
		drain(ex);
		assertEquals(1, t.runs.get());
	}

	@Test
	public void aTaskThatFinishesAtOnceCanBeSubmittedAgain() throws Exception {
		aa ex = aa.a(1);
		for (int i = 1; i <= 2000; i++) {
			Task t = new Task(0);
			ex.a(t);
			drain(ex);
			ex.a(t);
			drain(ex);
			assertEquals("attempt " + i + ": the task ran before aa tracked it and stays tracked", 2, t.runs.get());
		}
	}

	@Test
	public void releaseCancelsRunningTasksAndAFreshPoolFollows() throws Exception {
		aa ex = aa.a(1);
		assertSame("one pool until released", ex, aa.a(4));
		Task running = new Task(1);
		ex.a(running);
		assertTrue(running.started.await(5, TimeUnit.SECONDS));

		aa.a();

		assertTrue("release interrupts the running task", running.interrupted.await(5, TimeUnit.SECONDS));
		try {
			ex.a(new Task(0));
			fail("a released pool takes no task");
		} catch (h expected) {
		}
		aa fresh = aa.a(1);
		assertNotSame(ex, fresh);
		drain(fresh);
	}

	/** Submits a new task and waits until it starts. */
	private static void drain(aa ex) throws Exception {
		Task last = new Task(0);
		ex.a(last);
		assertTrue("the pool runs tasks", last.started.await(5, TimeUnit.SECONDS));
	}

	/** Counts its runs; each run waits for the gate (closed when made with 1). */
	private static class Task extends ac {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		final CountDownLatch gate;

		Task(int closed) {
			gate = new CountDownLatch(closed);
		}

		@Override
		public void runTask() {
			runs.incrementAndGet();
			started.countDown();
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		}
	}
}
