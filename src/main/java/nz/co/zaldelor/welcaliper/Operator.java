/*
 * Holds one operator's numeric ID and first and last names, exactly as given to the constructor.
 */
package nz.co.zaldelor.welcaliper;

public class Operator {
    public int ID;
    public String firstName;
    String lastName;
    public Operator(int ID, String firstName, String lastName) {
        this.ID = ID;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
