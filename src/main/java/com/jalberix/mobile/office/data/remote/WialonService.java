/*
 * Declares the Retrofit endpoints of the remote tracking API and the Gson setup used to parse its
 * replies. Creator builds the service from ENDPOINT, the custom gson and an RxJava adapter, so
 * each call returns an Observable that sends its POST when subscribed. Most calls send a
 * JSON-encoded params string plus the session id as form fields. loginToken and status send params
 * only. The nested Response subclasses describe the typed replies.
 */
package com.jalberix.mobile.office.data.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.jalberix.mobile.office.data.model.Message;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import rx.Observable;

public interface WialonService {

    // The hosted server by default; the system property "wialon.endpoint" points the app elsewhere
    String ENDPOINT = System.getProperty("wialon.endpoint", "https://hst-api.wialon.com/");

    // Primitive JSON values are read as strings, anything else as its raw JSON text
    Gson gson = new GsonBuilder()
            .registerTypeAdapter(String.class, new JsonDeserializer<String>() {
                @Override
                public String deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // For example, a field holding {"a":1} is stored as the text {"a":1} instead
                    // of failing, and the number 5 becomes "5".
                    return jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString();
                }
            })
            .registerTypeAdapter(Message.Params.Extra.class, new JsonDeserializer<Message.Params.Extra>() {

                // A plain Gson is used so the adapters registered on gson are not applied inside
                // Extra.
                Gson defGson = new Gson();

                @Override
                public Message.Params.Extra deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) {
                    try
                    {
                        // Accepts Extra either as a JSON object or as a string holding JSON. Both
                        // {"x":1} and "{\"x\":1}" parse to the same Extra.
                        return defGson.fromJson(jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString(), Message.Params.Extra.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Any parse failure yields an empty Extra, so one malformed field does not
                    // fail the whole response.
                    return new Message.Params.Extra();
                }
            })
            .create();

    @FormUrlEncoded
    @POST("avl_evts")
    Observable<Events> getEvents(@Field("sid") String sessionId);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=resource/driver_operate")
    Observable<JsonElement> readMessages(@Field("params") String request,
                             @Field("sid") String sessionId);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=resource/driver_operate")
    Observable<JsonElement> writeMessage(@Field("params") String request,
                                @Field("sid") String sessionId);

    /**
     * Multipart overload of writeMessage: each map entry is sent as a named part next to params
     * and sid.
     */
    @Multipart
    @POST("wialon/ajax.html?svc=resource/driver_operate")
    Observable<JsonElement> writeMessage(@Part("params") String request,
                                 @Part("sid") String sessionId,
                                 @PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=core/logout")
    Observable<JsonElement> logout(@Field("params") String request,
                            @Field("sid") String sessionId);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=resource/update_driver")
    Observable<JsonElement> updateDriver(@Field("params") String request,
                            @Field("sid") String sessionId);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=core/update_data_flags")
    Observable<JsonElement> updateDataFlags(@Field("params") String request,
                           @Field("sid") String sessionId);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=core/search_item")
    Observable<JsonElement> searchItem(@Field("params") String request,
                           @Field("sid") String sessionId);

    /**
     * Token login takes no session id, and its reply is parsed as LoginResult.
     */
    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=token/login")
    Observable<LoginResult> loginToken(@Field("params") String request);

    @FormUrlEncoded
    @POST("wialon/ajax.html?svc=resource/driver_operate")
    Observable<Status> status(@Field("params") String message);

    class Creator {
        public static WialonService newWialonService() {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ENDPOINT)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();

            // Each call to newWialonService builds a new Retrofit instance and returns a new
            // service proxy.
            return retrofit.create(WialonService.class);
        }
    }

    String SVC_DRIVER_OPERATE = "svc=resource/driver_operate";

    class Response {
        /**
         * Gson leaves this at 0 when the reply has no error field.
         */
        public int error;
    }

    class LoginResult extends Response {
        public String eid;
        public long tm;
    }

    class Events extends Response {

        public long tm;
        public List<Data> events;

        public static class Data {
            public Message d;
        }
    }

    class Status extends Response {

        public Map<String, String> drv;
        public Map<String, String> un;
        public String ul;
        public String h;
    }
}
