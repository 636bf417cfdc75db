// Stand-in for the platform's TX: opens a transaction on the host's database.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
