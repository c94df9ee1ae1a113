package com.priraro.concurrent.asynctask.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.concurrent.asynctask.AsyncTask;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWork;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWorkProvider;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ServerAsyncTaskProviderTest {
    private final ExecutorService ui = Executors.newSingleThreadExecutor(named("ui"));
    private final ExecutorService worker = Executors.newSingleThreadExecutor(named("worker"));

    private static ThreadFactory named(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name);
            }
        };
    }

    @After
    public void tearDown() {
        ui.shutdownNow();
        worker.shutdownNow();
    }

    /** Records the thread each phase ran on. */
    private static class Phases extends AsyncTask<Integer, Integer, Integer> {
        final List<String> log = new CopyOnWriteArrayList<String>();
        final CountDownLatch finished = new CountDownLatch(1);

        private void log(String phase) {
            log.add(phase + "@" + Thread.currentThread().getName());
        }

        @Override
        public void onPreExecute() {
            log("pre");
        }

        @Override
        public Integer doInBackground(Integer... params) {
            log("background");
            return params[0] + params[1];
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            log("progress" + values[0]);
        }

        @Override
        public void onPostExecute(Integer result) {
            log("post" + result);
            finished.countDown();
        }

        @Override
        public void onCancelled() {
            log("cancelled");
        }
    }

    @Test
    public void phasesRunOnTheirExecutors() throws Exception {
        ServerAsyncTaskProvider provider = new ServerAsyncTaskProvider();
        provider.setUiExecutorService(ui);
        provider.setWorkerExecutorService(worker);
        Phases task = new Phases();

        AsyncTaskWork<Integer, Integer, Integer> work = provider.execute(task, 2, 3);

        assertEquals(Integer.valueOf(5), work.get(5, TimeUnit.SECONDS));
        assertTrue(task.finished.await(5, TimeUnit.SECONDS));
        work.publishProgress(50);
        ui.submit(new Runnable() { public void run() { } }).get(5, TimeUnit.SECONDS);
        assertEquals("[pre@ui, background@worker, post5@ui, progress50@ui]", task.log.toString());
    }

    @Test
    public void progressPublishedInTheBackgroundReachesTheUiExecutor() throws Exception {
        ManagedServices platform = ManagedServices.start(null, null);
        ServerAsyncTaskProvider provider = (ServerAsyncTaskProvider)
                NanoServices.getGlobalInstance().lookup(AsyncTaskWorkProvider.class, null);
        try {
            provider.setUiExecutorService(ui);
            provider.setWorkerExecutorService(worker);
            Phases task = new Phases() {
                @Override
                public Integer doInBackground(Integer... params) {
                    publishProgress(params[0]);
                    return super.doInBackground(params);
                }
            };
            NanoServices.getGlobalInstance().initialize(task);

            task.execute(2, 3);

            assertTrue(task.finished.await(5, TimeUnit.SECONDS));
            assertTrue(task.log.toString(), task.log.contains("progress2@ui"));
        } finally {
            provider.reset();
            platform.stop(null);
        }
    }

    @Test
    public void withoutExecutorsTheTaskRunsInline() throws Exception {
        ServerAsyncTaskProvider provider = new ServerAsyncTaskProvider();
        Phases task = new Phases();
        String me = Thread.currentThread().getName();

        AsyncTaskWork<Integer, Integer, Integer> work = provider.execute(task, 1, 1);

        assertTrue(work.isDone());
        assertEquals("[pre@" + me + ", background@" + me + ", post2@" + me + "]", task.log.toString());
    }

    @Test
    public void cancelledWorkCallsOnCancelled() throws Exception {
        ServerAsyncTaskProvider provider = new ServerAsyncTaskProvider();
        final List<Runnable> queued = new ArrayList<Runnable>();
        provider.setWorkerExecutorService(new Executor() {
            @Override
            public void execute(Runnable r) {
                queued.add(r);
            }
        });
        Phases task = new Phases();
        String me = Thread.currentThread().getName();

        AsyncTaskWork<Integer, Integer, Integer> work = provider.execute(task, 1, 1);
        assertTrue(work.cancel(false));
        queued.get(0).run();

        assertEquals("[pre@" + me + ", cancelled@" + me + "]", task.log.toString());
    }
}
