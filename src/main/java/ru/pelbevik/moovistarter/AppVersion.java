/*
 * Plain holder for one update entry read from the update list: version name, download url, beta
 * and critical flags, md5 checksum and size.
 */
package ru.pelbevik.moovistarter;

/**
 * Класс для хранения информации о версии приложения и url для скачивания
 */
public class AppVersion {
    public String name = "";
    public String url = "";
    public boolean beta = true;
    public boolean critical = true;
    public String md5 = "";
    public int size = 0;

    /** Constructor */
    public AppVersion() {
    }
}
