package com.obnefen.naturbasen.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.model.UntaggedObservation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Gson-based Retrofit converter. Reading accepts only non-empty lists of the four model types, and
 * the single observation of getObservation. Writing always produces JSON in the configured encoding.
 */
public class NatureDatabaseParser implements Converter {

    private final Gson gson;
    private String encoding;

    /**
     * Create an instance using encoding "UTF-8" and {@code gson} for conversion.
     */
    public NatureDatabaseParser(Gson gson) {
        this(gson, "UTF-8");
    }

    /**
     * Create an instance using the supplied {@code gson} object for conversion. Uses Content-Type
     * {@code application/json; charset=ENCODING}.
     */
    public NatureDatabaseParser(Gson gson, String encoding) {
        this.gson = gson;
        this.encoding = encoding;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // UTF-8 is used when the response carries no MIME type.
        String charset = "UTF-8";
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType());
        }
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(body.in(), charset);
            Object result = gson.fromJson(isr, type);
            if (result instanceof Observation) {
                return result;
            }

            // Only the first element's type is checked. Any other result that is not an ArrayList,
            // an empty list, or a list starting with any other type yields null.
            if( result instanceof ArrayList ){

                if(((ArrayList) result).size() > 0 && ((ArrayList) result).get(0) instanceof Species){
                    return result;
                }
                if(((ArrayList) result).size() > 0 && ((ArrayList) result).get(0) instanceof Observation){
                    return result;
                }
                if(((ArrayList) result).size() > 0 && ((ArrayList) result).get(0) instanceof ObservationLocation){
                    return result;
                }
                if(((ArrayList) result).size() > 0 && ((ArrayList) result).get(0) instanceof UntaggedObservation){
                    return result;
                }
            }

            return null;

        }catch(SocketTimeoutException e ){
            throw new ConversionException(e);
        }catch (IOException e) {
            throw new ConversionException(e);
        } catch (JsonParseException e) { // Covers gson runtime exceptions.
            throw new ConversionException(e);
        } finally {
            // isr is still null when building the reader failed, for example on an unknown
            // charset. Close failures are ignored so they cannot hide the result or the original
            // exception.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            return new JsonTypedOutput(gson.toJson(object).getBytes(encoding), encoding);
        } catch (UnsupportedEncodingException e) {
            // Only an unknown encoding name reaches this. UTF-8, the default, is always supported
            // by Java.
            throw new AssertionError(e);
        }
    }

    private static class JsonTypedOutput implements TypedOutput {
        private final byte[] jsonBytes;
        private final String mimeType;

        /**
         * The charset in the MIME type must match the encoding used to produce jsonBytes.
         */
        JsonTypedOutput(byte[] jsonBytes, String encoding) {
            this.jsonBytes = jsonBytes;
            this.mimeType = "application/json; charset=" + encoding;
        }

        @Override
        public String fileName() {
            return null; // Not applicable
        }

        @Override
        public String mimeType() {
            return mimeType;
        }

        @Override
        public long length() {
            // This is a byte count, not a character count: "å" takes 2 bytes in UTF-8.
            return jsonBytes.length;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(jsonBytes);
        }
    }
}
