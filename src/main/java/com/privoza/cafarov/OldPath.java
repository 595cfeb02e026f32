package com.privoza.cafarov;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для хранения предыдущих путей в целях возвращения
 * к ним в случае, если были в какой-нибудь папке
 */
public class OldPath {

    // Собственно хранитель пути
    private List<String> path_list;

    // Текущий путь
    private int current_path;

    // Сам класс
    private static OldPath oldPath;

    /**
     * Конструктор
     */
    private OldPath() {
        current_path = 0;
        path_list = new ArrayList<>();
    }

    /**
     * Добавление пути в список
     */
    public void add(String old_path) {
        // Duplicates are kept; the list is in the order paths were added.
        path_list.add(old_path);
    }

    /**
     * Удаление пути из листа
     */
    public void delete(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        path_list.remove(index);
    }

    /**
     * Установка текущего пути
     */
    public void setCurrentPath(int path) {
        // The current index is not checked against the list size.
        this.current_path = path;
    }

    /**
     * Достаем текущий путь
     */
    public int getCurrentPath() {
        return current_path;
    }

    /**
     * Возвращаем путь по индексу
     */
    public String getPath(int i) {
        return path_list.get(i);
    }

    /**
     * Возврат экземпляра класса
     */
    public static OldPath getInstance() {
        if (oldPath == null) {
            oldPath = new OldPath();
        }
        return oldPath;
    }

    public int getSize() {
        return path_list.size();
    }

    public void clearAll() {
        // The current index is not reset, so it may point past the end after clearing.
        if (path_list != null) {
            path_list.clear();
        }
    }
}
