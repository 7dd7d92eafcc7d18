/*
 * Declares the profiles call as a Retrofit interface and builds its client. Creator sets up Gson
 * with the service's date format, a Gson converter and the RxJava call adapter, so getRibots
 * returns an Observable that performs the GET when it is subscribed.
 */
package com.jalberix.mobile.office.data.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalberix.mobile.office.data.model.Ribot;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import rx.Observable;

public interface RibotsService {

    // The profiles service; the system property points it elsewhere, such as a server on this machine
    String ENDPOINT = System.getProperty("ribots.endpoint", "https://api.ribot.io/");

    @GET("ribots")
    Observable<List<Ribot>> getRibots();

    class Creator {
        public static RibotsService newRibotsService() {
            // The 'Z' is matched as literal text, so no zone is read from the date; the time is
            // parsed in the device's default zone.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
            // A base URL given through the property must end with '/', or Retrofit rejects it
            // here.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ENDPOINT)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            return retrofit.create(RibotsService.class);
        }
    }
}
