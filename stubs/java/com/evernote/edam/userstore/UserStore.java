// Stand-in for the note service's user store. The account is the local user of this machine.
package com.evernote.edam.userstore;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.User;

import org.apache.thrift.TException;

public class UserStore {

    public static class Client {

        public User getUser(String authToken) throws EDAMUserException, EDAMSystemException, TException {
            if (authToken == null) {
                throw new EDAMUserException("no token");
            }
            User user = new User();
            user.username = System.getProperty("user.name");
            return user;
        }
    }
}
