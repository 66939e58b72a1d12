// Stand-in for the UC game SDK (not rebuilt): see UCGameSDK.
package cn.uc.gamesdk.info;

public class PaymentInfo {

    private boolean allowContinuousPay;
    private float amount;
    private String roleId;
    private String roleName;
    private String grade;
    private String customInfo;

    public void setAllowContinuousPay(boolean allowContinuousPay) {
        this.allowContinuousPay = allowContinuousPay;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    @Override
    public String toString() {
        return "amount=" + amount + " roleId=" + roleId + " roleName=" + roleName + " grade=" + grade
                + " customInfo=" + customInfo + " allowContinuousPay=" + allowContinuousPay;
    }
}
