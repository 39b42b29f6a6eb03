/*
 * A Retrofit interface. getMedia issues a GET on p/{code}/ against the base URL, with the code as
 * a path segment, __a as a query value and the given User-Agent. The RxJava3 adapter delivers the
 * parsed InstagramResponse as a Flowable.
 */
package app.data.scraping

import com.code.data.model.instagram.InstagramResponse
import io.reactivex.rxjava3.core.Flowable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/** Instagram's post lookup by short code (base URL https://www.instagram.com/). */
interface InstagramApi {
    /**
     * Example: code abc and a of 1 request p/abc/?__a=1 under the base URL.
     */
    @GET("p/{code}/")
    fun getMedia(@Path("code") code: String, @Query("__a") a: Int, @Header("User-Agent") userAgent: String): Flowable<InstagramResponse>
}
