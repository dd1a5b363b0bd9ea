package app.chain;

import android.view.View;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import app.util.ViewHelper;

/**
 * View creating interceptor at the end of the chain.
 */
public final class ViewCreatingInterceptor implements Interceptor {
        /**
         * Creates a view taking the chain request as a parameter.
         *
         * @param chain The chain of actions.
         * @throws NullPointerException If {@code chain} is null.
         */
        @Override
        public InflateResult intercept(Interceptor.Chain chain) {
                if(chain == null) {
                        ViewHelper.throwParameterIsNull("chain");
                        // If throwParameterIsNull ever returns, throw null still throws a
                        // NullPointerException, so a null chain never gets past this point.
                        throw null;
                }

                final InflateRequest inflateRequest = chain.request();

                View view = inflateRequest.fallbackViewCreator().onCreateView(inflateRequest.parent(), inflateRequest.name(), inflateRequest.context(), inflateRequest.attrs());

                // When the creator returns null, the requested tag name is reported, so the result
                // always carries a name.
                return new InflateResult(view, view != null ? view.getClass().getName() : inflateRequest.name(), inflateRequest.context(), inflateRequest.attrs());
        }
}
