// Stand-in for the SmartFox 2X client room variable (sfs2x.client.entities.variables.RoomVariable).
package sfs2x.client.entities.variables;

public interface RoomVariable extends UserVariable {
}
