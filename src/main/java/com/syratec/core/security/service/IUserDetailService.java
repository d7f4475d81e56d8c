package com.syratec.core.security.service;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Spring Security user lookup, extended with a hook that records a user's last login time.
 */
public interface IUserDetailService extends UserDetailsService {

    /**
     * Log in user
     *
     * @param username username
     * @return UserDetails
     * @throws UsernameNotFoundException if username not found
     */
    UserDetails loadUserByUsername(String username) throws UsernameNotFoundException;

    /**
     * Update last login time for the user with username
     *
     * @param username the username
     */
    void updateLoginTime(String username);

}
