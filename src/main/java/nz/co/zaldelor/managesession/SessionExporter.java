/*
 * Declares an empty class with no fields or methods.
 */
package nz.co.zaldelor.managesession;

public class SessionExporter {
}
