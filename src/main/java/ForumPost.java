/**
 * Holds a forum post's text, author and reply count for listing.
 */
final class ForumPost {
  public String text;
  public String author;
  public short replyCount;
  
  public ForumPost(int id, String i_author, short i_authorId, String i_text, short i_replyCount) {
    author = i_author;
    text = i_text;
    replyCount = i_replyCount;
  }
}
