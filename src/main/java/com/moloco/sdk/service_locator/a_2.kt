/*
 * Wires the SDK's object graph by hand: each nested object holds lazy fields plus accessor
 * functions, and an initializer pulls its dependencies by calling other objects' accessors. The
 * graph is therefore built on demand, in whatever order accessors are first called. Default-mode
 * Kotlin lazy creates each value once even with concurrent callers. Some accessors (a_3.a, h.b,
 * h.f, k.a, k.d) have no lazy behind them and construct a new instance on every call. Every
 * Context comes from a_2.a().
 */
package com.moloco.sdk.service_locator

import android.content.Context
import com.moloco.sdk.Init
import com.moloco.sdk.internal.services.SingleObserverBackgroundThenForegroundAnalyticsListener
import com.moloco.sdk.internal.services.a0
import com.moloco.sdk.internal.services.o
import com.moloco.sdk.internal.services.q
import com.moloco.sdk.internal.services.s
import com.moloco.sdk.internal.services.u
import com.moloco.sdk.internal.services.y
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.l0
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.m
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.m0
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.n
import io.ktor.client.HttpClient

object a_2 {
    /**
     * Lazy initializers call this on first access and keep the Context they get then.
     */
    fun a(): Context = com.moloco.sdk.internal.android_context.a()

    object a_3 {
        // No caching here: each call builds a new instance from g.a() and b.c().
        fun a(): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.j =
            com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.a(g.a(), b.c())
    }

    /**
     * Accessor and field names do not match: a reads b_3, b reads d_3, c reads e, and d reads c_3.
     */
    object b {
        val b_3 = lazy { com.moloco.sdk.internal.services.analytics.a_2(a_2.a()) }
        val c_3 = lazy { SingleObserverBackgroundThenForegroundAnalyticsListener() }
        val d_3 = lazy { com.moloco.sdk.internal.services.d(a_2.a()) }
        /**
         * Inside object b, a() resolves to b.a(), so this receives the lazy value from b_3, not
         * the Context.
         */
        val e = lazy { com.moloco.sdk.internal.error.b(a()) }

        fun a(): com.moloco.sdk.internal.services.analytics.a_2 = b_3.value

        fun b(): com.moloco.sdk.internal.services.d = d_3.value

        fun c(): com.moloco.sdk.internal.error.b = e.value

        fun d(): SingleObserverBackgroundThenForegroundAnalyticsListener = c_3.value
    }

    object c {
        val b = lazy { com.moloco.sdk.internal.services.config.a_2() }

        fun a(): com.moloco.sdk.internal.services.config.a_2 = b.value
    }

    object d {
        val b = lazy { com.moloco.sdk.internal.error.crash.a_2(a_2.a()) }

        fun a(): com.moloco.sdk.internal.error.crash.a_2 = b.value
    }

    object e {
        /**
         * The unqualified c(), e(), b() and d() here are e's own accessors, giving f, e_3, d_3 and
         * c_3.
         */
        val b_3 = lazy { com.moloco.sdk.internal.services.i(h.d(), c(), e(), b(), d()) }
        /**
         * b.c() names object b, because e has a function b but no property b.
         */
        val c_3 = lazy { s(b.c(), e()) }
        val d_3 = lazy { com.moloco.sdk.internal.services.l() }
        val e_3 = lazy { y(h.e(), h.d()) }
        /**
         * c.a() reaches object c for the same reason.
         */
        val f = lazy { o(c.a(), h.a()) }

        fun a(): com.moloco.sdk.internal.services.i = b_3.value

        fun b(): com.moloco.sdk.internal.services.l = d_3.value

        fun c(): o = f.value

        fun d(): s = c_3.value

        fun e(): y = e_3.value
    }

    object f {
        @Volatile
        var b_3: com.moloco.sdk.internal.a_2? = null
        val c_3 = lazy { com.moloco.sdk.internal.services.init.g() }
        val d = lazy { com.moloco.sdk.internal.services.init.a_2() }
        val e_3 = lazy { com.moloco.sdk.internal.services.init.d() }

        // Created once on first call; later calls return the same instance
        fun a(initResponse: Init.SDKInitResponse): com.moloco.sdk.internal.a_2 {
            return b_3 ?: synchronized(this) {
                // k.a() builds a new instance, but it is called only while b_3 is still unset.
                b_3 ?: com.moloco.sdk.internal.b(initResponse, k.a()).also { b_3 = it }
            }
        }

        fun b(): com.moloco.sdk.internal.services.init.d = e_3.value

        fun c(): com.moloco.sdk.internal.services.init.g = c_3.value

        /**
         * An overload with no parameters, returning the lazy d, unrelated to the cached b_3.
         */
        fun a(): com.moloco.sdk.internal.services.init.a_2 = d.value
    }

    object g {
        val b_3 = lazy { com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.l(i.a()) }
        /**
         * b() is g.b(), so creating c_3 first forces b_3 and then i.a().
         */
        val c_3 = lazy { com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.i(b()) }

        fun a(): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.i = c_3.value

        fun b(): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.l = b_3.value
    }

    object h {
        val b_3 = lazy { a0() }
        val c_3 = lazy { com.moloco.sdk.internal.services.proto.a_2(a_2.a()) }
        /**
         * c() resolves to h.c(), which makes c_3 a dependency of d_3.
         */
        val d_3 = lazy { com.moloco.sdk.internal.services.b(j.a(), c()) }
        /**
         * d() resolves to h.d(), backed by b_3.
         */
        val e = lazy { com.moloco.sdk.internal.y(a_2.a(), d()) }

        fun a(): com.moloco.sdk.internal.services.b = d_3.value

        /**
         * Creates a new n on every call.
         */
        fun b(): m = n(a_2.a())

        fun c(): com.moloco.sdk.internal.services.proto.a_2 = c_3.value

        fun d(): a0 = b_3.value

        fun e(): com.moloco.sdk.internal.y = e.value

        /**
         * Creates a new m0 on every call.
         */
        fun f(): l0 = m0()
    }

    object i {
        val b_3 = lazy { HttpClient() }
        /**
         * Chain of first access: c_3 needs d(), which is d_3, and d_3 needs c(), which is e_3
         * built from the Context.
         */
        val c_3 = lazy { u(d()) }
        val d_3 = lazy { com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.l(c()) }
        val e_3 = lazy { com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.i(a_2.a()) }

        fun a(): HttpClient = b_3.value

        fun b(): u = c_3.value

        fun c(): com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.i = e_3.value

        fun d(): com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.l = d_3.value
    }

    object j {
        /**
         * d names object a_2.d, since j has no member d.
         */
        val b = lazy { q(a_2.a(), d.a()) }

        fun a(): q = b.value
    }

    object k {
        /**
         * b_3 and c_3 both take j.a() and h.c().
         */
        val b_3 = lazy { com.moloco.sdk.internal.services.usertracker.b(j.a(), h.c()) }
        val c_3 = lazy { com.moloco.sdk.internal.services.usertracker.f(j.a(), h.c()) }
        val d = lazy { com.moloco.sdk.xenoss.sdkdevkit.android.core.services.c() }

        /**
         * Creates a new instance on every call. Inside k, e.a(), e.d() and e.e() reach object
         * a_2.e, while the bare e() and b() are k's own accessors.
         */
        fun a(): com.moloco.sdk.xenoss.sdkdevkit.android.core.services.a_2 {
            return com.moloco.sdk.internal.services.events.a_2(
                e.a(),
                i.b(),
                e.d(),
                e.e(),
                e(),
                h.a(),
                h.c(),
                b(),
                "3.4.0"
            )
        }

        fun b(): com.moloco.sdk.xenoss.sdkdevkit.android.core.services.c = d.value

        fun c(): com.moloco.sdk.internal.services.usertracker.b = b_3.value

        /**
         * Creates a new instance on every call, returned under the type e.
         */
        fun d(): com.moloco.sdk.internal.services.usertracker.e =
            com.moloco.sdk.internal.services.usertracker.a_2()

        fun e(): com.moloco.sdk.internal.services.usertracker.f = c_3.value
    }
}
