/*
 * Holder class whose nested immutable item carries only a title. trackRegistration receives such
 * an item.
 */
package com.velrotor.reader.base.model;

/** Provisional (registration) offers. */
public class ProvisionalKt {

    public static class ProvisionalItem {
        private final String title;

        public ProvisionalItem(String title) {
            this.title = title;
        }

        public String getTitle() { return title; }
    }
}
