/*
 * Checked exception with an optional message, plus a result enum whose constants each carry a
 * mutable code that starts at -10000.
 */
package com.stone.myapplication.interfaces;

public class InstallException extends Exception{

    public enum InstallResult {
        NOT_SUPPORT,
        SUCCESS,
        FAILED;

        InstallResult() {
            code = -10000;
        }

        private int code;
        public int getCode() {
            return code;
        }

        /**
         * Constants are shared instances, so a code set here is seen everywhere.
         */
        protected void setCode(int code) {
            this.code = code;
        }
    }

    public InstallException() {}

    public InstallException(String detailMessage) {
        super(detailMessage);
    }

}
