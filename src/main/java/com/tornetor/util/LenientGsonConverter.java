/*
 * A Retrofit Gson converter that parses response bodies in lenient mode, so input that strict JSON
 * parsing rejects, such as unquoted names, still converts. It reads the body through its own Gson
 * instance and closes the body stream after a successful parse. If opening the body throws an
 * IOException, it prints the stack trace and retries with the parent converter.
 */
package com.tornetor.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class LenientGsonConverter extends GsonConverter {
    private Gson mGson;

    public LenientGsonConverter(Gson gson) {
        super(gson);
        mGson = gson;
    }

    public LenientGsonConverter(Gson gson, String charset) {
        super(gson);
        mGson = gson;
    }

    @Override public Object fromBody(TypedInput body, Type type) throws ConversionException {
        Object object = null;
        try {
            JsonReader json_reader = new JsonReader(new InputStreamReader(body.in()));
            json_reader.setLenient(true);
            object = mGson.fromJson(json_reader, type);
        } catch (IOException e) {
            e.printStackTrace();
            return super.fromBody(body, type);
        }
        closeStream(body);
        return object;
    }

    private void closeStream(TypedInput body) {
        try {
            body.in().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
