// Stand-in for the platform's MessageBoxResult: the answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
