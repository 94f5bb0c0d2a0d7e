/*
 * Plain data holder for a group: its number, position, name, proxy address and selection state.
 * Name and proxy start empty instead of null.
 */
package com.elsarel.streamshow;

class GroupItem {
    private int num;
    private int pos;
    private String name;
    private String proxy;
    boolean selected;

    GroupItem() {
        proxy = "";
        name = "";
        selected = false;
    }

    GroupItem(int number, String _name) {
        num = number;
        name = _name;
        proxy = "";
        selected = false;
    }

    /**
     * Copies all five fields, so editing the copy leaves the other item unchanged.
     */
    GroupItem(GroupItem other) {
        name = other.getName();
        proxy = other.getProxy();
        pos = other.getPos();
        num = other.getNum();
        selected = other.selected;
    }

    void setNum(int number) {
        num = number;
    }

    void setPos(int position) {
        pos = position;
    }

    void setName(String name) {
        this.name = name;
    }

    void setProxy(String proxy) {
        this.proxy = proxy;
    }

    int getNum() {
        return num;
    }

    int getPos() {
        return pos;
    }

    String getName() {
        return name;
    }

    String getProxy() {
        return proxy;
    }
}
