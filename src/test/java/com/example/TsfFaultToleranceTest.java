/*
 * Runs the fault-tolerance annotations against a Spring bean and a Feign client that call a local
 * HTTP server, counting every attempt in one shared counter. Each test resets the counter and
 * makes the server fail every request, then checks the result or exception the caller sees and how
 * many attempts were made. Nested classes start their own contexts, one with Hystrix switched on
 * and one with an application-defined Feign builder.
 */
package com.example;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import feign.Feign;
import feign.FeignException;
import feign.RequestLine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.tsf.faulttolerance.annotation.EnableTsfFaultTolerance;
import org.springframework.cloud.tsf.faulttolerance.annotation.TsfFaultTolerance;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.test.context.TestPropertySource;
import org.springframework.web.bind.annotation.GetMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.cloud.tsf.faulttolerance.common.TsfFaultToleranceHolder.TSF_FAULT_TOLERANCE_THREADLOCAL;
import static org.springframework.cloud.tsf.faulttolerance.model.TsfFaultToleranceStragety.FAIL_OVER;
import static org.springframework.cloud.tsf.faulttolerance.model.TsfFaultToleranceStragety.FORKING;

@SpringBootTest(classes = TsfFaultToleranceTest.App.class, properties = "feign.tsf.enabled=true")
class TsfFaultToleranceTest {

    /**
     * Counts both the server's requests and the bean's method bodies; it is atomic because server
     * and forking threads increment it concurrently.
     */
    static final AtomicInteger CALLS = new AtomicInteger();
    /**
     * Requests whose running count is at most this value get a 500. It is volatile because the
     * server's handling thread reads it while tests set it.
     */
    static volatile int failures;
    static String url;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Example: with failures = 2, requests one and two get 500 and request three gets 200;
            // the length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(CALLS.incrementAndGet() <= failures ? 500 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The Feign client's ${api.url} placeholder resolves from this system property.
        System.setProperty("api.url", url);
    }

    @SpringBootApplication
    @EnableTsfFaultTolerance
    @EnableFeignClients(clients = Api.class)
    static class App {
        @Bean
        Flaky flaky() {
            return new Flaky();
        }
    }

    static class Flaky {
        /**
         * The barrier opens only when three threads wait on it together, so forking() can succeed
         * only if all three forks run at the same time.
         */
        final CyclicBarrier forks = new CyclicBarrier(3);

        @TsfFaultTolerance(strategy = FAIL_OVER, maxAttempts = 2, fallbackMethod = "fallback")
        public String failOver(String name) {
            CALLS.incrementAndGet();
            throw new IllegalStateException(name);
        }

        public String fallback(String name) {
            return "fallback " + name;
        }

        @TsfFaultTolerance
        public String failFast() {
            CALLS.incrementAndGet();
            throw new IllegalStateException("fast");
        }

        @TsfFaultTolerance(strategy = FORKING, parallelism = 3)
        public String forking() throws Exception {
            forks.await(5, TimeUnit.SECONDS);
            // Only the fork that raises the count to 2 succeeds, and it returns after the others
            // have already failed; a success must still win.
            if (CALLS.incrementAndGet() != 2) {
                throw new IllegalStateException("fork");
            }
            Thread.sleep(200);
            return "forked";
        }

        /**
         * Only RuntimeException is raised for retry, and IllegalArgumentException is ignored, so
         * neither exception thrown below is retried or sent to the fallback.
         */
        @TsfFaultTolerance(strategy = FAIL_OVER, maxAttempts = 2, fallbackMethod = "fallback",
                ignoreExceptions = IllegalArgumentException.class, raisedExceptions = RuntimeException.class)
        public String listed(String name) throws Exception {
            CALLS.incrementAndGet();
            throw name.isEmpty() ? new IllegalArgumentException() : new IOException(name);
        }
    }

    @FeignClient(name = "api", url = "${api.url}")
    interface Api {
        @TsfFaultTolerance(strategy = FAIL_OVER, maxAttempts = 2, fallbackMethod = "fallback")
        @GetMapping("/")
        @RequestLine("GET /")
        String get();

        default String fallback() {
            return "fallback";
        }

        @GetMapping("/")
        @RequestLine("GET /")
        String plain();

        @TsfFaultTolerance(strategy = FAIL_OVER, maxAttempts = 2)
        @GetMapping("/")
        @RequestLine("GET /")
        String unrescued();
    }

    @Autowired
    Flaky flaky;

    @Autowired
    Api api;

    @BeforeEach
    void reset() {
        CALLS.set(0);
        // Integer.MAX_VALUE makes every request fail until a test lowers it.
        failures = Integer.MAX_VALUE;
    }

    @Test
    void failOverRetriesThenFallsBack() {
        assertEquals("fallback a", flaky.failOver("a"));
        // With maxAttempts = 2 the method body runs three times before the fallback answers, as
        // this count expects.
        assertEquals(3, CALLS.get());
        // Nothing may remain in the thread-local once the call has returned.
        assertNull(TSF_FAULT_TOLERANCE_THREADLOCAL.get());
    }

    @Test
    void failFastThrowsTheMethodsOwnException() {
        assertThrows(IllegalStateException.class, flaky::failFast);
        // The default annotation makes a single attempt and rethrows the method's own exception
        // unchanged.
        assertEquals(1, CALLS.get());
    }

    @Test
    void forkingRunsTheCallsAtOnceAndTakesASuccess() throws Exception {
        assertEquals("forked", flaky.forking());
    }

    @Test
    void ignoredAndUnraisedExceptionsGoToTheCallerAtOnce() {
        // An empty name throws the ignored exception, and "unraised" throws a checked IOException
        // that is not a RuntimeException; each surfaces after one attempt, giving a count of 2.
        assertThrows(IllegalArgumentException.class, () -> flaky.listed(""));
        assertThrows(IOException.class, () -> flaky.listed("unraised"));
        assertEquals(2, CALLS.get());
    }

    @Test
    void feignClientRetriesThenFallsBack() {
        assertEquals("fallback", api.get());
        // Three server requests (all 500) are made before the interface's default fallback
        // answers.
        assertEquals(3, CALLS.get());
    }

    @Test
    void feignFailuresWithoutFallbackThrowFeignsException() {
        assertThrows(FeignException.class, api::plain);
        assertEquals(1, CALLS.get());
        // The aspect and the handler both see this call; only one of them retries it.
        assertThrows(FeignException.class, api::unrescued);
        // The count rises from 1 to 4: three failed requests and then Feign's exception, because
        // no fallback is named.
        assertEquals(4, CALLS.get());
    }

    @Nested
    @TestPropertySource(properties = "feign.hystrix.enabled=true")
    class HystrixEnabled {
        @Autowired
        Flaky flaky;

        @Test
        void configurationIsOff() {
            assertThrows(IllegalStateException.class, () -> flaky.failOver("a"));
            assertEquals(1, CALLS.get());
        }
    }

    static class UserBuilder {
        @Bean
        @Scope("prototype")
        Feign.Builder feignBuilder() {
            return Feign.builder();
        }
    }

    @Nested
    @Import(UserBuilder.class)
    class ApplicationBuilder {
        @Autowired
        Feign.Builder builder;

        @Test
        void clientBuiltByHandReturnsTheBodyOnceTheServerRecovers() {
            // Requests one and two fail and request three succeeds, so the body only arrives if
            // the injected builder retries the annotated method.
            failures = 2;
            assertEquals("ok", builder.target(Api.class, url).get());
            // The count of 3 is two failed attempts plus the successful third.
            assertEquals(3, CALLS.get());
        }
    }
}
