/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContracts (not served here): the one
 * contract this app uses, a request for several runtime permissions answered as a grant map.
 */
package androidx.activity.result.contract

class ActivityResultContracts private constructor() {
    class RequestMultiplePermissions
}
