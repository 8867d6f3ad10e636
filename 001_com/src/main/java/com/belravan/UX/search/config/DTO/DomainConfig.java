/*
 * Pairs one AntiClair string with a Clairs array, both stored by the constructor.
 */
package com.belravan.UX.search.config.DTO;

public class DomainConfig
{
    public DomainConfig(String antiClair, String[] clairs)
    {
        AntiClair = antiClair;
        Clairs = clairs;
    }

    public String AntiClair;

    public String[] Clairs;

}
