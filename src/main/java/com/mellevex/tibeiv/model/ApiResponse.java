/*
 * Wraps a server reply whose JSON carries a numeric "code" and a "data" string. parseJson fills
 * this instance and returns it, or returns null when the text is not a JSON object. A missing code
 * reads as 0 and a missing data field as an empty string.
 */
package com.mellevex.tibeiv.model;

import org.json.JSONObject;

public final class ApiResponse extends JsonModel<ApiResponse>
{
    int statusCode;
    String payload;

    @Override
    public ApiResponse parseJson(String text)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(text);
            setStatusCode(jsonObject.optInt("code"));
            setPayload(jsonObject.optString("data"));
            return this;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getPayload()
    {
        return payload;
    }

    public void setPayload(String payload)
    {
        this.payload = payload;
    }
}
