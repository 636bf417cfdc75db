// Stand-in for the platform's DeployService: runs deployment SQL statements.
package kd.bos.service.upgrade;

import java.util.List;
import java.util.Map;

public interface DeployService {

    void deploySql(Map<String, Object> params, List<String> sqls);
}
