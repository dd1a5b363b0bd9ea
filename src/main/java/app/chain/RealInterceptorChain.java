package app.chain;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import java.util.List;

import app.util.ViewHelper;

/**
 * Concrete implementation of a chain interceptor.
 */
public final class RealInterceptorChain implements Interceptor.Chain {
        /**
         * The list of interceptors that this chain is representing.
         */
        public final List<Interceptor> interceptors;

        /**
         * The request for this chain.
         */
        public final InflateRequest request;

        /**
         * Tracks which interceptor position the chain is executing next.
         */
        public final int index;

        /**
         * Creates a chain interceptor class.
         *
         * @param interceptors The list of interceptors.
         * @param index        The index which the chain is executing next.
         * @param request      The inflating request.
         * @throws NullPointerException If {@code interceptors} is null.
         */
        public RealInterceptorChain(final List<? extends Interceptor> interceptors, int index, InflateRequest request) {
                if(interceptors == null) {
                        ViewHelper.throwParameterIsNull("interceptors");
                        // throw null ends the constructor with a NullPointerException even if the
                        // helper returns.
                        throw null;
                }

                // This is an unchecked cast. The list is stored, not copied, so later changes by
                // the caller show up in this chain.
                this.interceptors = (List<Interceptor>) interceptors;
                this.index = index;
                this.request = request;
        }

        @Override
        public InflateResult proceed(InflateRequest request) {
                // An interceptor may hand on a replaced request, but never a null one.
                if(request == null) {
                        ViewHelper.throwParameterIsNull("request");
                        throw null;
                }

                // The index passes the end only if the last interceptor calls proceed. The final
                // interceptor must therefore return a result itself.
                if(index >= interceptors.size()) {
                        throw new AssertionError("no interceptors added to the chain");
                }

                // Each step builds a new chain one position further on, carrying the possibly
                // replaced request. This chain stays unchanged.
                final RealInterceptorChain nextChain = new RealInterceptorChain(interceptors, index + 1, request);

                final Interceptor interceptor = interceptors.get(index);

                return interceptor.intercept(nextChain);
        }

        @Override
        public InflateRequest request() {
                return this.request;
        }
}
