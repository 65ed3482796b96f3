/*
 * Retrofit callback whose failure carries a RestError: the "error" field of the server's JSON
 * body when it sent one, else the transport's message.
 */
package com.jaldarix.API;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class RestCallback<T> implements Callback<T> {

    public abstract void failure(RestError restError);

    @Override
    public abstract void success(T t, Response response);

    @Override
    public void failure(RetrofitError error) {
        RestError restError = null;
        try {
            restError = (RestError) error.getBodyAs(RestError.class);
        } catch (Exception e) {
        }
        if (restError == null || restError.getMessage() == null) {
            restError = new RestError(error.getMessage());
        }
        failure(restError);
    }
}
