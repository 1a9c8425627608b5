/*
 * Holds one helper's profile from the secretary table under group-style field names. The trees
 * list is not set by the constructor and stays null until a caller fills it.
 */
package app.model;

import java.util.ArrayList;

/**
 * A helper (secretary) the user can chat with, from the secretary resume table: groupId is the
 * helper's id, and trees are the event trees the helper serves.
 */
public class ChatGroup {
    public String companyId;
    public String userId;
    public String groupId;
    public String name;
    public String nickName;
    public String photo;
    public String description;
    public String modifyDate;
    public ArrayList<Tree> trees;

    /**
     * The helper values are kept under group names: helperId becomes groupId, helperName name,
     * helperNickName nickName, helperPic photo and helperDescription description.
     */
    public ChatGroup(String companyId, String userId, String helperId, String helperName, String helperNickName,
                     String helperPic, String helperDescription, String modifyDate) {
        this.companyId = companyId;
        this.userId = userId;
        this.groupId = helperId;
        this.name = helperName;
        this.nickName = helperNickName;
        this.photo = helperPic;
        this.description = helperDescription;
        this.modifyDate = modifyDate;
    }

    /**
     * Tree is a non-static inner class, so each instance must be created through a ChatGroup
     * (group.new Tree(...)) and holds a reference to that group.
     */
    public class Tree {
        public String treeId;
        public String eventStatus;
        public String typeId;
        public String typeName;
        /**
         * This is the tree's own group id, separate from the outer helper's groupId.
         */
        public String groupId;
        public String groupName;
        public String description;

        public Tree(String treeId, String eventStatus, String typeId, String typeName, String groupId,
                    String groupName, String description) {
            this.treeId = treeId;
            this.eventStatus = eventStatus;
            this.typeId = typeId;
            this.typeName = typeName;
            this.groupId = groupId;
            this.groupName = groupName;
            this.description = description;
        }
    }
}
