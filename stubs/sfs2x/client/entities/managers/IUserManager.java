// Stand-in for the SmartFox 2X client user manager (sfs2x.client.entities.managers.IUserManager).
package sfs2x.client.entities.managers;

import sfs2x.client.entities.User;

public interface IUserManager {
    User getUserByName(String name);
}
