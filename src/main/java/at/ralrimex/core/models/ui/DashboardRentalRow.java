package at.ralrimex.core.models.ui;

// Dashboard
public record DashboardRentalRow(String customer, String article, String status, String dueDate) {
}
