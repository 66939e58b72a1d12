// Stand-in for the UC game SDK (not rebuilt): see UCGameSDK.
package cn.uc.gamesdk.info;

public class GameParamInfo {

    private int cpId;
    private int gameId;
    private int serverId;

    public void setCpId(int cpId) {
        this.cpId = cpId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    @Override
    public String toString() {
        return "cpId=" + cpId + " gameId=" + gameId + " serverId=" + serverId;
    }
}
