/*
 * Holds a user name and a set of role names, which UserManager.login fills in from its query.
 */
package authentication;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

public class MyPrincipal implements Principal {

    private String name;

    private Set roles;

    public MyPrincipal() {
        this.roles = new HashSet();
    }

    public void addRole(String roleName) {
        this.roles.add(roleName);
    }

    /**
     * Any Principal with an equal name is equal, and a ClassCastException gives false. A
     * NullPointerException, from a null argument or a null own name, gives true only for another
     * MyPrincipal whose name is the same reference, such as both null.
     */
    public boolean equals(Object obj) {
        try {
            return this.getName().equals(((Principal) obj).getName());
        } catch (ClassCastException e1) {
            return false;
        } catch (NullPointerException e2) {
            return (obj instanceof MyPrincipal) && (this.getName() == ((MyPrincipal) obj).getName());
        }
    }

    public String getName() {
        return this.name;
    }

    public Set getRoles() {
        return this.roles;
    }

    /**
     * A roles set replaced with null by setRoles yields false instead of an exception.
     */
    public boolean isUserInRole(String role) {
        try {
            return this.getRoles().contains(role);
        } catch (NullPointerException e) {
            return false;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoles(Set rolesSet) {
        this.roles = rolesSet;
    }
}
