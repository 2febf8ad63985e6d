// Stand-in for the SmartFox 2X client RoomSettings (sfs2x.client.requests): the settings of a room
// to create, as they were set.
package sfs2x.client.requests;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.entities.variables.RoomVariable;

public class RoomSettings {
    private final String name;
    private String password = "";
    private String groupId = "default";
    private boolean game;
    private int maxUsers = 10;
    private int maxSpectators;
    private List<RoomVariable> variables = new ArrayList<>();

    public RoomSettings(String name) { this.name = name; }

    public String getName() { return name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public boolean isGame() { return game; }
    public void setGame(boolean game) { this.game = game; }
    public int getMaxUsers() { return maxUsers; }
    public void setMaxUsers(int maxUsers) { this.maxUsers = maxUsers; }
    public int getMaxSpectators() { return maxSpectators; }
    public void setMaxSpectators(int maxSpectators) { this.maxSpectators = maxSpectators; }
    public List<RoomVariable> getVariables() { return variables; }
    public void setVariables(List<RoomVariable> variables) { this.variables = variables; }
}
