// Sharp OSA N2 pages: a card read as key presses ends with Enter, which submits the card form.
document.addEventListener('keydown', function (event) {
  var input = document.activeElement;
  if (event.key === 'Enter' && input && input.form && input.name === 'cardnumber') {
    input.form.submit();
  }
});
