// Stand-in for Amazon in-app purchasing's answer listing owned receipts (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {

    /**
     * The real RequestStatus also has NOT_SUPPORTED; this stub has only these two.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
