/*
 * Subclasses the support library's FileProvider and adds no behaviour of its own.
 */
package nz.co.zaldelor.welcaliper;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public GenericFileProvider() {
    }
}
