package com.obrovio.webservice;

import com.google.gson.JsonParseException;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.rest.RestException;
import com.obrovio.webservice.rest.RestServiceError;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the REST clients: a Retrofit client with Gson bodies on the given base URL, with the
 * timeouts and certificate setting of webservice.Configuration at construction time.
 */
public class RestService {

    private final Retrofit mRetrofit;

    public RestService(String baseUrl) {
        // Timeouts and the certificate setting are read once here; a later Configuration change
        // needs a new RestService.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(Configuration.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(Configuration.getReadTimeout(), TimeUnit.MILLISECONDS);
        if (Configuration.isTrustAllCerts()) {
            try {
                // OkHttp takes the trust manager together with the socket factory. The hostname
                // verifier is set on its own, because the trust manager does not check names.
                client.sslSocketFactory(Configuration.getTrustAllSocketFactory(), Configuration.TRUST_ALL_MANAGER)
                        .hostnameVerifier(Configuration.TRUST_ALL_HOSTS);
            } catch (GeneralSecurityException e) {
                // Rethrown unchecked because the constructor declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
        mRetrofit = new Retrofit.Builder()
                // Retrofit resolves the relative paths of the interfaces against a base ending in "/"
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * @return an implementation of the given Retrofit interface
     */
    protected Object getService(Class<?> service) {
        // The result is the proxy for the given interface; callers cast it to that interface.
        return mRetrofit.create(service);
    }

    /**
     * The exception for an unsuccessful response: its HTTP code and the RestServiceError read
     * from the error body, or null when the body is empty or not such JSON.
     */
    protected RestException getException(Response<?> response) {
        RestServiceError error = null;
        ResponseBody body = response.errorBody();
        if (body != null) {
            try {
                // string() reads and closes the body, so it can be read only once per response. An
                // empty body makes Gson return null.
                error = JsonHelper.fromJson(body.string(), RestServiceError.class);
            } catch (IOException | JsonParseException e) {
                error = null;
            }
        }
        // The HTTP code is kept even when no error could be read.
        return new RestException(response.code(), error);
    }
}
