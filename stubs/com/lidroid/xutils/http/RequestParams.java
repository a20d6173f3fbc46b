// Stand-in for the xUtils 2 library (com.lidroid.xutils): body parameters of a request. String values make a
// form-urlencoded body (UTF-8); once a File is added the body is multipart/form-data. Not the original library.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    // each entry is {name, String or File}, in the order added
    private final List<Object[]> bodyParams = new ArrayList<Object[]>();
    private boolean multipart;

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[] {name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[] {name, file});
        multipart = true;
    }

    public List<Object[]> getBodyParams() {
        return bodyParams;
    }

    public boolean isMultipart() {
        return multipart;
    }
}
