package com.syratec.core.security.service.mock;

import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.core.security.service.IUserDetailService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Looks up users held in memory: prebuilt principals plus builders that are built on a miss.
 */
public class ConfigurableUserDetailServiceImpl implements IUserDetailService {

	private Map<String, UserPrincipal> usersMap = new HashMap<String, UserPrincipal>();
	private Map<String, UserPrincipalBuilder> usersBuilderMap = new HashMap<String, UserPrincipalBuilder>();
	private Map<String, Long> orgMap = new HashMap<String, Long>();

	@Override
	public UserPrincipal loadUserByUsername(String username) throws UsernameNotFoundException {

		// Unknown names throw UsernameNotFoundException and never return null.
		if (usersMap.containsKey(username)) {
			
			return usersMap.get(username);
		
		} else {

			// Not a very good test collection.  Build it up at first use.  We will need to wait for the spring part to build up in the test.
			if (usersBuilderMap.containsKey(username)) {
				// Runs only when a builder exists for the requested name. Every builder then replaces any principal
				// with the same name, writing into whatever map setUsersMap supplied.
				for (String un : usersBuilderMap.keySet()) {
					usersMap.put(un, usersBuilderMap.get(un).build());
				}
			}
			
			if (usersMap.containsKey(username)) {
				return usersMap.get(username);
			} else {
				throw new UsernameNotFoundException("username : " + username + " not found");
			}

		}
	}

	public void setUsersMap(Map<String, UserPrincipal> usersMap) {
		this.usersMap = usersMap;
	}

	public void setOrgMap(Map<String, Long> orgMap) {
		this.orgMap = orgMap;
	}

	public Map<String, UserPrincipal> getUsersMap() {
		return usersMap;
	}

	public Map<String, Long> getOrgMap() {
		return orgMap;
	}

	@Override
	public void updateLoginTime(String userName) {
	}

	/**
	 * @return the usersBuilderMap
	 */
	public Map<String, UserPrincipalBuilder> getUsersBuilderMap() {
		return usersBuilderMap;
	}


	/**
	 * @param usersBuilderMap the usersBuilderMap to set
	 */
	public void setUsersBuilderMap(Map<String, UserPrincipalBuilder> usersBuilderMap) {
		this.usersBuilderMap = usersBuilderMap;
	}

}
