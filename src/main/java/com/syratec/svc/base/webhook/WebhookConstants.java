/*
 * Holds a constant key string for webhook base URLs and cannot be instantiated.
 */
package com.syratec.svc.base.webhook;

public final class WebhookConstants {

   public static final String WEBHOOK_BASE_URLS = "five9.webhook.base_urls";

   /**
    * non-instantiable
    */
   private WebhookConstants() {
      // Do nothing.
   }
}
