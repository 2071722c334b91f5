package brivedex;

class ProcessEntry {
    public String pid = "";
    public String name = "";

    public ProcessEntry(String pid, String name) {
        this.pid = pid;
        this.name = name;
    }
}
