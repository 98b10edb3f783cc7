/*
 * Retrofit callback type taken by the asynchronous service calls.
 */
package com.obnefen.naturbasen.network;

import retrofit.Callback;

public abstract class NatureCallback<T> implements Callback<T> {
}
