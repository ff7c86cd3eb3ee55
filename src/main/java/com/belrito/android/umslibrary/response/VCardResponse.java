package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.VCardBean;

import java.util.List;

/**
 * The vCards asked for that changed since the times given in the request.
 */
public class VCardResponse extends UMSResponse {

    private List<VCardBean> vcards;

    public List<VCardBean> getVcards() {
        return vcards;
    }
}
