/*
 * Gson binding for the root of an EYCA reply, whose single "api_response" member is mapped to an
 * ApiResponse through getter and setter.
 */
package es.caldevel.util.loyalty.eyca;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EycaResponse {

    @SerializedName("api_response")
    @Expose
    private ApiResponse apiResponse;

    public ApiResponse getApiResponse() {
        return apiResponse;
    }

    public void setApiResponse(ApiResponse apiResponse) {
        this.apiResponse = apiResponse;
    }
}
