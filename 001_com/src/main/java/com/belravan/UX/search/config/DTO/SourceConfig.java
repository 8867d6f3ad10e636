/*
 * Holds the list of TransferConfig entries, which starts null.
 */
package com.belravan.UX.search.config.DTO;

import java.util.List;

public class SourceConfig
{
    public List<TransferConfig> Clusters;

}
