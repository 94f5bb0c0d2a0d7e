// Stand-in for Amazon in-app purchasing's product data answer (see PurchasingService); none is asked for.
package com.amazon.device.iap.model;

public class ProductDataResponse {
}
