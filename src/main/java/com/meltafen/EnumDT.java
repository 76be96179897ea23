/*
 * Enumerations for the user types known to the platform and for the payment methods.
 */
package com.meltafen;

/**
 * <p>SDK枚举定义</p>
 */
public class EnumDT {

    /**
     * 用户类型；index 即平台的 TypeId（本地保存为 RegType）
     */
    public enum ENUserType {
        UserLogin(1),
        Guest(2),
        Facebook(3);

        /**
         * Public and mutable, though only the constructor sets it.
         */
        public int index;

        ENUserType(int index) {
            this.index = index;
        }
    }

    /**
     * 支付方式
     */
    public enum ENPayTypeId {
        Googleplay,
        TokenPay
    }
}
