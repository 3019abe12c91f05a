/*
 * Gson-mapped response with an error code and a text; @Expose keeps both fields mapped when Gson
 * is set to skip unannotated fields.
 */
package es.caldevel.util.loyalty.eyca;

import com.google.gson.annotations.Expose;

public class ApiResponse {

    @Expose
    private Integer error;

    @Expose
    private String text;

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
