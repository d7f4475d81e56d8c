/*
 * Represents a named role and offers static checks for whether a collection of roles, or of role
 * names, contains a given name. Roles are created only through the nested Builder, which copies
 * its optional id, description, data source and active values into a new Role along with the
 * required name. The name checks ignore case, while equals and hashCode compare names
 * case-sensitively, so a collection can satisfy hasRole yet not contain an equal Role.
 */
package com.syratec.core.security.data;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public final class Role implements Serializable {

  private static final long serialVersionUID = 1;

  // so we can't create roles from outside of this class
  private Role(String name) {
    this.name = name;
  }

  public static boolean hasAgentRole(Collection<Role> roles) {
    return hasRole(roles, "Agent");
  }

  public static boolean hasSupervisorRole(Collection<Role> roles) {
    return hasRole(roles, "DomainSupervisor");
  }

  public static boolean hasAdminRole(Collection<Role> roles) {
    // True if either admin name is present.
    return (hasRole(roles, "DomainAdmin") || hasRole(roles, "PartitionAdmin"));
  }

  public static boolean hasRole(Collection<Role> roles, String roleName) {
    // A null collection or a null name gives false instead of throwing.
    if ((roles == null) || (roleName == null)) {
      return false;
    }
    for (Role role : roles) {
      // StringUtils.equalsIgnoreCase is null-safe, so a role with a null name simply fails to
      // match; for example, "agent" matches a role named "Agent".
      if (StringUtils.equalsIgnoreCase(roleName, role.getName())) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasAgentRoleName(Collection<String> roles) {
    return hasRoleName(roles, "Agent");
  }

  public static boolean hasSupervisorRoleName(Collection<String> roles) {
    return hasRoleName(roles, "DomainSupervisor");
  }

  public static boolean hasRoleName(Collection<String> roles, String roleName) {
    if ((roles == null) || (roleName == null)) {
      return false;
    }
    for (String role : roles) {
      if (StringUtils.equalsIgnoreCase(roleName, role)) {
        return true;
      }
    }
    return false;
  }

  private String name;

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Role) {
      Role other = (Role) obj;
      // Names are compared exactly, with case mattering, unlike the checks in hasRole.
      if (name.equals(other.name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash comes from the name alone, matching equals; id and the other fields have no effect
    // on identity.
    return name.hashCode();
  }

  private Long id;
  private String dataSrc;
  private String descText;
  private String active;

  public Long getId() {
    return id;
  }

  public String getDataSrc() {
    return dataSrc;
  }

  public String getDescText() {
    return descText;
  }

  public String getActive() {
    return active;
  }
  /**
   * Accumulates optional fields, and build may be called more than once, each call producing a new
   * Role with the current values.
   */
  public static class Builder {

    private Long id;
    private String descText;
    private String dataSrc;
    private String active;

    public Builder setId(Long id) {
      this.id = id;
      return this;
    }

    public Builder setDescText(String descText) {
      this.descText = descText;
      return this;
    }

    public Builder setDataSrc(String dataSrc) {
      this.dataSrc = dataSrc;
      return this;
    }

    public Builder setActive(String active) {
      this.active = active;
      return this;
    }

    public Role build(String name) {
      Role role = new Role(name);

      role.id = this.id;
      role.descText = this.descText;
      role.dataSrc = this.dataSrc;
      role.active = this.active;

      return role;
    }
  }

  /**
   * The only mutator on Role: id can change after building without affecting equals or hashCode.
   */
  public void setId(Long id) {
    this.id = id;
  }
}
