/*
 * Checks the API response code, then either passes the Response on or replaces it with its data.
 * Each family delegates to one core: checkResponse and its two aliases map through check,
 * transformer and its ten aliases map through unwrap, and applySchedulers and its three aliases
 * wrap unwrap between subscribeOn and observeOn. A failed check throws inside map, so the stream
 * ends with onError carrying the HttpException.
 */
package com.draratro.android.http;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Rx transformers for API responses.
 * <ul>
 *   <li>checkResponse 一类：保留 Response，code != 200 时抛出 HttpException</li>
 *   <li>transformer 一类：code != 200 时抛出 HttpException，否则取出 data；data 为 null 时发出 Response 本身
 *   （RxJava 不能发出 null，如点赞、举报等只关心 code 的接口）</li>
 *   <li>applySchedulers / ioToMain / mainThread / composeSchedulers 另外在 io 线程请求、主线程回调</li>
 * </ul>
 * The raw and the typed Response sources both fit the {@code <R, T extends Response<R>>} form.
 */
public class RxSchedulers {

    /**
     * Only static factories; the class is never instantiated.
     */
    private RxSchedulers() {
    }

    // ---------------- keep the Response ----------------

    public static <T extends Response> ObservableTransformer<T, T> checkResponse() {
        return upstream -> upstream.map(RxSchedulers::check);
    }

    public static <T extends Response> ObservableTransformer<T, T> responseTransformer() {
        return checkResponse();
    }

    public static <T extends Response> ObservableTransformer<T, T> observableTransformer() {
        return checkResponse();
    }

    /**
     * As checkResponse, and the data must be there too.
     */
    public static <T extends Response> ObservableTransformer<T, T> checkDataResponse() {
        // The code is checked first, so a non-200 response reports its own message. Only a 200
        // response with null data gets the empty-data error, which carries code 200.
        return upstream -> upstream.map(response -> {
            check(response);
            if (response.data == null) {
                throw HttpException.buildAPIException(response.code, "empty data");
            }
            return response;
        });
    }

    // ---------------- unwrap data ----------------

    public static <R, T extends Response<R>> ObservableTransformer<T, R> transformer() {
        // The explicit type witness lets unwrap take R and T from this method's own type
        // parameters.
        return upstream -> upstream.map(RxSchedulers.<R, T>unwrap());
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> unwrapData() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> unwrapResponse() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> extractData() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> handleResult() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> applyResult() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> applyTransformer() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> apiTransformer() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> httpTransformer() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> listTransformer() {
        return transformer();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> singleTransformer() {
        return transformer();
    }

    // ---------------- unwrap data, request on io, result on main ----------------

    public static <R, T extends Response<R>> ObservableTransformer<T, R> applySchedulers() {
        // subscribeOn puts the upstream request and the map on an io thread. observeOn comes after
        // the map, so results and errors, including a failed check, are both delivered on the main
        // thread.
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .map(RxSchedulers.<R, T>unwrap())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> ioToMain() {
        return applySchedulers();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> mainThread() {
        return applySchedulers();
    }

    public static <R, T extends Response<R>> ObservableTransformer<T, R> composeSchedulers() {
        return applySchedulers();
    }

    // ----------------

    private static <T extends Response> T check(T response) throws HttpException {
        // Any code other than 200 fails. For example, code 401 with message m throws an API
        // exception built from 401 and m.
        if (response.code != 200) {
            throw HttpException.buildAPIException(response.code, response.message);
        }
        return response;
    }

    /**
     * The cast is unchecked because, when data is null, the Response object is returned in the
     * place of an R.
     */
    @SuppressWarnings("unchecked")
    private static <R, T extends Response<R>> Function<T, R> unwrap() {
        // check runs before the null test, so a non-200 response never reaches the null-data
        // branch.
        return response -> {
            check(response);
            if (response.data == null) {
                // nothing to unwrap: hand on the Response itself
                return (R) response;
            }
            return response.data;
        };
    }
}
