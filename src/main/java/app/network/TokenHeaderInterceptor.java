package app.network;

import ed.Intrinsics;

import vd.c0_2;
import vd.e0_2;
import vd.x_2;

public final class TokenHeaderInterceptor implements x_2 {
    @Override
    public final e0_2 a(x_2.a_2 chain) {
        Intrinsics.checkNotNullParameter(chain, "chain");
        c0_2 it = chain.d();
        c0_2 newRequest = it.h()
                .a("token", RetrofitClients.INSTANCE.getAuthToken())

                .a(RetrofitClients.getCacheControlHeader(), RetrofitClients.getCacheControlValue())

                .a("Content-Type", "application/json")
                .g(it.g(), it.a()).b();
        return chain.a(newRequest);
    }
}
