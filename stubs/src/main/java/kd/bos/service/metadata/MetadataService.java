// Stand-in for the platform's MetadataService: the gray-upgrade apps' info as JSON strings.
package kd.bos.service.metadata;

import java.util.List;

public interface MetadataService {

    List<String> loadGrayAppInfoList();
}
